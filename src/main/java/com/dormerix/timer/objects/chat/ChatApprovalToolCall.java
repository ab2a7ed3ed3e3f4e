/*
 * Holds one tool call that a chat reply asks to have approved; Gson maps the JSON field
 * display_name onto displayName.
 */
package com.dormerix.timer.objects.chat;

import com.google.gson.annotations.SerializedName;

public record ChatApprovalToolCall(
    String id,
    String name,
    @SerializedName("display_name") String displayName,
    String arguments,
    String description
) {}
