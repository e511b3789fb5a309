// Stand-in for the Hyphenate chat SDK (a vendor's chat service): an image message's body, a local
// file that is uploaded to the server when the message is sent.
package com.hyphenate.chat;

import java.io.File;

public class EMImageMessageBody extends EMMessageBody {
  final File localFile;
  final boolean sendOriginalImage;

  public EMImageMessageBody(File localFile, boolean sendOriginalImage) {
    this.localFile = localFile;
    this.sendOriginalImage = sendOriginalImage;
  }
}
