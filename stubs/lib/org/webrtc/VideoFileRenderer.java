// Stand-in for the WebRTC SDK's VideoFileRenderer (its renderFrameOnRenderThread lambda); only so that the library code kept in app/call2/DispatchRunnable.java compiles. Nothing in the app calls it.
package org.webrtc;

public class VideoFileRenderer {
    public static void writeFrameToFile(VideoFileRenderer renderer, VideoFrame.I420Buffer buffer, VideoFrame frame) {
    }
}
