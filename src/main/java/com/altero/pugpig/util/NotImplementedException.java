/*
 * Unchecked exception that carries an optional detail message and nothing more.
 */
package com.altero.pugpig.util;

public class NotImplementedException extends RuntimeException
{
  public NotImplementedException() {
    super();
  }

  public NotImplementedException(String detailMessage) {
    super(detailMessage);
  }
}
