/*
 * Lists the two conversation roles and the lowercase names written into each message's role field.
 */
package com.torneno.multirecordschat.execution.claude.messages.dtos;

/**
 * The role of a {@link ClaudeMessage}.
 */
public enum ClaudeRole {
    USER("user"),
    ASSISTANT("assistant");

    private final String roleName;

    ClaudeRole(String s) {
        this.roleName = s;
    }

    public String getRoleName() {
        return roleName;
    }
}
