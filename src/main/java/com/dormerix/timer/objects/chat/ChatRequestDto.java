/*
 * Holds one chat request: session, message, device and token values, the event id and the ids of
 * approved tool calls.
 */
package com.dormerix.timer.objects.chat;

import java.util.List;

public record ChatRequestDto(
    String sessionId,
    String userMessage,
    String deviceCode,
    String token,
    long eventId,
    List<String> approvedToolCallIds
) {}
