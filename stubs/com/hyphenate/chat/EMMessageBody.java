// Stand-in for the Hyphenate chat SDK (a vendor's chat service): what a message carries.
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
