/*
 * Checks that MjpegDecoderThread decodes a queued JPEG, hands its pixels to the callback and
 * returns frames to its pool. The test draws a 64 by 32 image, red on the left and blue on the
 * right, and encodes it as a JPEG. It copies the bytes into a frame taken from the decoder's pool,
 * queues it and starts the thread. After the callback fires, it queues an undecodable frame, waits
 * until the queue drains and stops the thread. Finally it checks the frame number, the sampled
 * colours, and that both frames are no longer in use.
 */
package com.pellarel.popperapilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MjpegDecoderThreadTest {

    @Test
    public void decodesQueuedJpegForTheCallback() throws Exception {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 32, 32);
        g.setColor(Color.BLUE);
        g.fillRect(32, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);

        ConcurrentLinkedQueue<Frame> queue = new ConcurrentLinkedQueue<>();
        MjpegDecoderThread decoder = new MjpegDecoderThread(queue);
        final int[] left = new int[1];
        final int[] right = new int[1];
        final int[] arrivedFrameNumber = new int[1];
        final CountDownLatch arrived = new CountDownLatch(1);
        decoder.setCallback(new PopperDataCallbacks() {
            public void onAuthTokenExpired() { }
            public void onFrameArrived(boolean decodeFrame, int[] frameInts, byte[] frameBytes, int framesize, int frameNumber) {
                // Row 16, columns 8 and 56 of the 64-pixel-wide image: one pixel inside each
                // coloured half.
                left[0] = frameInts[16 * 64 + 8];
                right[0] = frameInts[16 * 64 + 56];
                arrivedFrameNumber[0] = frameNumber;
                arrived.countDown();
            }
            public void onReceiveAccelerometerData(AccelerometerData[] data, int size) { }
            public void onReceiveSensorsData(int batteryPercent, double sensorTemp, double cpuTemp, int salinity, int batteryVoltage) { }
        });

        Frame frame = decoder.acquireFrame();
        System.arraycopy(jpeg.toByteArray(), 0, frame.getBuffer(), 0, jpeg.size());
        // The actual byte count tells the decoder how much of the pooled buffer holds the JPEG.
        frame.setBufferActualBytes(jpeg.size());
        frame.setFrameNumber(42);
        queue.add(frame);
        Thread thread = new Thread(decoder);
        thread.start();
        Frame corrupt = null;
        try {
            assertTrue(arrived.await(10, TimeUnit.SECONDS));
            Frame held = decoder.acquireFrame(); // the first frame's slot: run() freed the pool on start
            // The queue's emptiness only shows that the decoder took this frame, which gives the
            // thread time to handle it before stopMe.
            corrupt = decoder.acquireFrame(); // not a JPEG, so decoding it throws
            held.setBufferInUse(false);
            Arrays.fill(corrupt.getBuffer(), 0, 100, (byte) 0);
            corrupt.setBufferActualBytes(100);
            queue.add(corrupt);
            while (!queue.isEmpty()) Thread.sleep(10);
        } finally {
            decoder.stopMe();
            thread.join(5000);
        }

        assertEquals(42, arrivedFrameNumber[0]);
        // Red means the top colour byte is high and the low (blue) byte is low, and blue is the
        // reverse; the wide margins allow for JPEG loss.
        assertTrue("red left", ((left[0] >> 16) & 0xFF) > 200 && (left[0] & 0xFF) < 60);
        assertTrue("blue right", (right[0] & 0xFF) > 200 && ((right[0] >> 16) & 0xFF) < 60);
        assertTrue("frame back in the pool", !frame.isBufferInUse());
        // Even a frame whose decoding threw must be released back to the pool.
        assertTrue("corrupt frame back in the pool", !corrupt.isBufferInUse());
    }
}
