// Stand-in for Fast Android Networking (com.androidnetworking): a request's priority; requests here run in the order they are made.
package com.androidnetworking.common;

public enum Priority {
    IMMEDIATE
}
