/*
 * STREAM is the only constant, so streaming is the one way of playing there is.
 */
package com.dornevel;

/**
 * How the audio is played; the app streams it.
 */
public enum PlayerType {
  STREAM
}
