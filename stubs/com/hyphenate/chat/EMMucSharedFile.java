// Stand-in for the Hyphenate chat SDK (a vendor's chat service): a file shared in a group (only
// named by a listener method; the stand-in shares no files).
package com.hyphenate.chat;

public class EMMucSharedFile {
}
