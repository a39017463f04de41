package com.sq.base.pub;

/**
 * Another name of PubUtils, kept for the callers that use it.
 */
public class BaseUtils extends PubUtils {
}
