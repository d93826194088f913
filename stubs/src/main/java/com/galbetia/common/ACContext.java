// Stand-in for the AC cloud Java SDK: the context a manager is made with.
package com.galbetia.common;

/**
 * The context of one request to the AC cloud. The in-memory stand-in needs nothing from it.
 */
public class ACContext {
}
