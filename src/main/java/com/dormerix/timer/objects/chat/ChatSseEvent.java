/*
 * Holds one server-sent chat event as a single record for every event type, so fields unused by a
 * given type stay null. Gson maps the snake_case names display_name and tool_calls.
 */
package com.dormerix.timer.objects.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public record ChatSseEvent(
    String type,
    String name,
    @SerializedName("display_name") String displayName,
    String status,
    String code,
    String message,
    String content,
    @SerializedName("tool_calls") List<ChatApprovalToolCall> toolCalls
) {}
