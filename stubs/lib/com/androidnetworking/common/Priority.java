// Stand-in for the Fast Android Networking library, written for this app. Accepted and ignored.
package com.androidnetworking.common;

public enum Priority { LOW, MEDIUM, HIGH }
