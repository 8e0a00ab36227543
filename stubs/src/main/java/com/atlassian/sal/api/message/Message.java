// Stand-in for SAL's Message: an upgrade task's message (the plug-in only returns empty lists of them).
package com.atlassian.sal.api.message;

public interface Message {
}
