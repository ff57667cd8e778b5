/*
 * Playback control contract for a remote screen: loading media, transport, seeking, volume and
 * mute, playhead requests, and linking or unlinking a session.
 */
package com.quavera.deltatv.remote;

public interface Renderer {
    public boolean play();

    public void loadMedia(String resolvedUrl, String channelName, boolean autoStart);

    public boolean pause();

    public boolean resume();

    public boolean stop();

    public void toggleMute(boolean isMuted);

    public void unlink();

    public void getPlayHead();

    public void resumeSession();

    public boolean seek(long amount);

    public boolean seekTo(long amount);

    boolean link();

    void volumeUp();

    void volumeDown();
}
