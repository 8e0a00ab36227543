// Stand-in for SAL's LifecycleAware: components told when the plug-in's host starts and stops.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();

    void onStop();
}
