package com.drataro.cache;

/**
 * This class declares no fields or methods.
 */
public class MatchTimeCacheHandler {

}
