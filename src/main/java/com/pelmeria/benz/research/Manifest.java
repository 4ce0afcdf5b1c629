/*
 * Declares the push service permission name as a string constant.
 */
package com.pelmeria.benz.research;

public final class Manifest
{
  public static final class permission
  {
    public static final String GetuiService = "getui.permission.GetuiService";
  }
}
