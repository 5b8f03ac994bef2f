package com.prinevo.shtrihksamu;

/**
 * The list of TSDRequest lines of one SendTSDS call; used only as the envelope's mapping class
 * for the wrapping TSDRequest element.
 */
public class TSDRequests {
}
