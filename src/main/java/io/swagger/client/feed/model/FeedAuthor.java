package io.swagger.client.feed.model;

import io.swagger.annotations.ApiModel;

/**
 * The author of a feed post
 */
@ApiModel(description = "The author of a feed post")
public class FeedAuthor {
}
