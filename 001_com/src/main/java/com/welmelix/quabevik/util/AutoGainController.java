package com.welmelix.quabevik.util;

public class AutoGainController
{
  private double gain = 0.0000003;
  private int spoint = 2500;
  private double[] iout = new double[]{4.0, 4.0};
  private double maxgain = 16;

  public AutoGainController()
  {
  }

  /**
   * in holds interleaved samples, and each channel keeps its own gain. out gets 16-bit
   * little-endian samples, so it needs at least 2*len*channels bytes.
   */
  public void amplify(short[] in, byte[] out, int channels, int len)
  {
    for (int channel = 0; channel < channels; channel++)
    {
      for (int i = 0; i < len; i++)
      {
        int sin = in[i * channels + channel];

        // Apply the current gain of this channel to the sample
        double sout = sin * iout[channel];

        // Distance of the amplified sample from the target level
        double err = spoint - Math.abs(sout);

        // Adjust the channel gain towards the target level
        iout[channel] += gain * err;

        // Limit the gain
        if (iout[channel] > maxgain)
          iout[channel] = maxgain;

        // Clamped to the 16-bit range before the low byte and then the high byte are written.
        int s = (int) sout;
        if (s > 32767) s = 32767;
        if (s < -32768) s = -32768;
        out[2 * (i * channels + channel)] = (byte) (s);
        out[2 * (i * channels + channel) + 1] = (byte) (s >>> 8);
      }
    }
  }
}
