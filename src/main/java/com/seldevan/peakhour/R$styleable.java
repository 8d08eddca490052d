/*
 * Holds one styleable array with a single attribute id entry.
 */
package com.seldevan.peakhour;

public abstract class R$styleable {
  public static final int[] PatternHeaderLayout = { 2130903167 };
}
