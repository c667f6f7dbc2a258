package com.shockapi.lockscreen;

/**
 * Stand-in for the maker's lock-screen custom settings. The app hands in none (null).
 */
public class CustomConfig {
}
