/*
 * Holds one audio frame's id and byte array in memory, built from explicit values, from an
 * AudioAccess reader or from another AudioData.
 */
package com.welmelix.quabevik.data.lang;

public class AudioDataImpl extends DataObjectImpl implements AudioData {

  protected long frameId;
  protected byte[] audioBytes;

  public AudioDataImpl() {
    super(NO_ID);
  }

  public AudioDataImpl(long id, long frameId, byte[] audioBytes) {
    super(id);
    this.frameId = frameId;
    this.audioBytes = audioBytes;
  }

  public AudioDataImpl(AudioAccess aa) throws java.io.IOException {
    super(aa);
    // With a null source the frame id stays 0 and audioBytes stays null, so callers must handle a
    // null array.
    if (aa != null) {
      frameId = aa.getFrameId();
      audioBytes = aa.getAudioBytes();
    }
  }

  public AudioDataImpl(AudioData ad) throws java.io.IOException {
    super(ad);
    if (ad != null) {
      frameId = ad.getFrameId();
      audioBytes = ad.getAudioBytes();
    }
  }

  public long getFrameId() {
    return frameId;
  }

  public byte[] getAudioBytes() {
    return audioBytes;
  }
}
