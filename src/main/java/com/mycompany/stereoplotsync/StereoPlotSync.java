/*
 * Captures 16-bit stereo audio on a background thread and plots each frame as a green dot on a
 * black panel, with the left channel setting x and the right setting y. The capture thread and the
 * Swing painting share one sample list, locked by synchronizing on the list itself and trimmed to
 * the panel width. A Swing timer repaints every 30 ms, and each paint shifts the plot one pixel
 * right, wrapping at the panel width. Once the button is pressed, the timer also resets that shift
 * whenever at least 30 ms have passed.
 */
package com.mycompany.stereoplotsync;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class StereoPlotSync extends JFrame {
    private final PlotPanel plotPanel;
    private volatile boolean syncEnabled = false;
    private volatile long syncStartTime = 0L;
    /**
     * Each entry is a {left, right} pair of signed 16-bit values from -32768 to 32767, read or
     * changed only while holding this list's lock.
     */
    private final List<int[]> samples = new ArrayList<>();

    public StereoPlotSync() {
        setTitle("Stereo Plot with Sync");
        setSize(800, 600);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        plotPanel = new PlotPanel(samples);
        JButton syncButton = new JButton("Synchronize");
        
        // Synchronize button enables periodic reset of the horizontal plot start
        syncButton.addActionListener(e -> {
            syncEnabled = true;
            syncStartTime = System.nanoTime();
        });

        add(plotPanel, BorderLayout.CENTER);
        add(syncButton, BorderLayout.SOUTH);

        // Before the frame is laid out, getWidth returns 0, so the capture thread's trim clears
        // every sample until the panel has a size.
        startAudioCapture();
        startPlotTimer();
    }

    private void startAudioCapture() {
        new Thread(() -> {
            try {
                // 44.1 kHz, 16-bit, two channels, signed, little-endian, so each frame is 4 bytes
                // with the low byte first.
                AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
                TargetDataLine line = AudioSystem.getTargetDataLine(format);
                line.open(format);
                line.start();
                byte[] buffer = new byte[4096];
                int bytesRead;
                
                // Capture stereo audio samples: left -> horizontal, right -> vertical
                while ((bytesRead = line.read(buffer, 0, buffer.length)) > 0) {
                    synchronized (samples) { // shared with painting on the event thread
                        for (int i = 0; i < bytesRead; i += 4) { // 4 bytes per frame (2 ch, 16-bit)
                            // The high byte keeps its sign when shifted, and the low byte is
                            // masked to 0..255; bytes 0x00, 0xFF give -256.
                            int leftSample = (buffer[i+1] << 8) | (buffer[i] & 0xFF);
                            int rightSample = (buffer[i+3] << 8) | (buffer[i+2] & 0xFF);
                            samples.add(new int[]{leftSample, rightSample});
                        }
                        // Keep only the newest pairs a paint can draw, one per pixel of width.
                        samples.subList(0, Math.max(0, samples.size() - plotPanel.getWidth())).clear();
                    }
                }
            } catch (LineUnavailableException ex) {
                System.err.println("Audio capture not available: " + ex.getMessage());
            }
        }).start();
    }

    private void startPlotTimer() {
        new Timer(30, e -> {
            // If sync is enabled, reset horizontal plot start once 30 ms have elapsed
            if (syncEnabled) {
                // For example, 45,000,000 ns since the last reset gives 45 ms, so the shift is
                // reset.
                long elapsedMs = (System.nanoTime() - syncStartTime) / 1000000;
                if (elapsedMs >= 30) {
                    syncStartTime = System.nanoTime();
                    plotPanel.resetHorizontal();
                }
            }
            plotPanel.repaint();
        }).start();
    }    

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new StereoPlotSync().setVisible(true));
    }

    // Inner class to handle plotting
    static class PlotPanel extends JPanel {
        private final List<int[]> samples;
        private int horizontalOffset = 0;

        PlotPanel(List<int[]> samples) {
            this.samples = samples;
            setBackground(Color.BLACK);
        }

        void resetHorizontal() {
            horizontalOffset = 0; // restart horizontal plotting from left
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(Color.GREEN);
            int width = getWidth(), height = getHeight();
            int xCenter = width / 2, yCenter = height / 2;
            synchronized (samples) { // the capture thread adds to it
                // Only the newest samples are drawn, at most one per pixel of width.
                int maxPoints = Math.min(samples.size(), width);

                for (int i = 0; i < maxPoints; i++) {
                    int[] sample = samples.get(samples.size() - maxPoints + i);
                    // Dividing by 256 maps each channel to -128..127 pixels from the centre; a
                    // left value of 12800 lands 50 pixels right.
                    int x = xCenter + sample[0] / 256 + horizontalOffset;
                    int y = yCenter - sample[1] / 256;
                    g.drawLine(x, y, x, y);
                }
            }
            
            // The shift advances on every paint, not on every tick, so repaints from resizing also
            // move it.
            horizontalOffset++;
            if (horizontalOffset > width) horizontalOffset = 0; // reset if drawn to edge
        }
    }
}
