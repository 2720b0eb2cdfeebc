package com.facebook;

/**
 * Stands in for the Facebook SDK's HttpMethod: the app only reads, with GET.
 */
public enum HttpMethod {
    GET
}
