/*
 * Declares the permission name string under the app's package namespace.
 */
package com.dalvevik.puzzle;

/**
 * Scaffolding for AndroidManifest.xml.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.dalvevik.puzzle.permission.C2D_MESSAGE";
  }
}
