package com.quavera.deltatv.data;

/**
 * One stream of a VodChannel.
 */
public class VodChannelStream {
}
