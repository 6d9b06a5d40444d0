// Stand-in for the Unity engine's com.unity3d.player.IUnityPlayerLifecycleEvents (the engine is not
// available here). The player calls these when Unity unloads or quits.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
