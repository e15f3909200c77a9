package com.mirator.ThahaAlJunayd;

/**
 * How audio is played: streamed by the audio service.
 */
public enum PlayerType {
    STREAM
}
