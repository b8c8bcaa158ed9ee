package io.swagger.client.fanfeed.api;

/**
 * Fan-feed resources, relative to "{api}/fanfeed/v1/". FanFeedClient holds a field of this type
 * but calls no endpoint of it.
 */
public interface ResourceApi {
}
