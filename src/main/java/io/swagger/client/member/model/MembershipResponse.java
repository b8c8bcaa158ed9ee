package io.swagger.client.member.model;

import io.swagger.annotations.ApiModel;

/**
 * A plain membership reply
 */
@ApiModel(description = "A plain membership reply")
public class MembershipResponse {
}
