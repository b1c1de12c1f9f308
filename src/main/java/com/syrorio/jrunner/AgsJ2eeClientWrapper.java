/*
 * Entry point that passes its arguments unchanged to AgcIDE.main.
 */
package com.syrorio.jrunner;

public class AgsJ2eeClientWrapper {
  public static void main(String[] args) {
	  AgcIDE.main(args);      
  }
}
