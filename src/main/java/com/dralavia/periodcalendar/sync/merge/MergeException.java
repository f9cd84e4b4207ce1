/*
 * Runtime exception for merge failures that carries a short error-code string beside the message.
 * The IOException constructor derives that code from the cause's message by matching errno names
 * or their text, while the other constructor stores the given code unchanged.
 */
package com.dralavia.periodcalendar.sync.merge;

import java.io.IOException;

public class MergeException extends RuntimeException {
   public String errorCode = "";

   public MergeException(String message, String errorCode) {
      super(message + ":" + errorCode);
      this.errorCode = errorCode;
   }

   public MergeException(String message, IOException e) {
      super(message + ":" + e.getMessage());
      // Prefixing with an empty string turns a null message into the text "null", so the contains
      // checks below never see null.
      String s = "" + e.getMessage();
      // Read-only and permission texts are tested first, so a message naming both EROFS and ENOSPC
      // yields "Error Read Only".
      if (!s.contains("EROFS") && !s.contains("Read-only") && !s.contains("EACCES") && !s.contains("Permission denied")) {
         if (!s.contains("ENOSPC") && !s.contains("No space left")) {
            if (!s.contains("ENOENT") && !s.contains("No such file or directory")) {
               this.errorCode = "Error Unknown";
            } else {
               this.errorCode = "Error No Such File";
            }
         } else {
            this.errorCode = "Error No Space";
         }
      } else {
         this.errorCode = "Error Read Only";
      }

   }
}
