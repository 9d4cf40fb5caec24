/*
 * Checks the plot panel by painting it into an off-screen image and reading back its pure green
 * pixels. This lets the test compare where each paint draws the newest pairs and how the
 * horizontal offset drifts from one paint to the next.
 */
package com.mycompany.stereoplotsync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlotPanelTest {

    @Test
    void drawsNewestPairsGreenAndDriftsRight() {
        // One old pair plus twenty identical newest pairs on a panel 20 pixels wide; the twenty
        // newest all land on one pixel.
        List<int[]> samples = new ArrayList<>();
        samples.add(new int[]{1024, 0}); // older than the newest 20 pairs: not drawn
        for (int i = 0; i < 20; i++) {
            samples.add(new int[]{-300, 1000});
        }
        StereoPlotSync.PlotPanel panel = new StereoPlotSync.PlotPanel(samples);
        panel.setSize(20, 20);

        // x = 10 + (-300 / 256) + offset, y = 10 - 1000 / 256
        assertEquals(List.of(new Point(9, 7)), greenPoints(panel));
        // The second paint advances the offset by one, so x moves from 9 to 10.
        assertEquals(List.of(new Point(10, 7)), greenPoints(panel));
        // These paints take the offset up to 20, so the next one is the twenty-second paint.
        for (int paints = 2; paints < 21; paints++) {
            greenPoints(panel);
        }
        assertEquals(List.of(new Point(9, 7)), greenPoints(panel)); // wrapped after width + 1
        panel.resetHorizontal();
        assertEquals(List.of(new Point(9, 7)), greenPoints(panel));
    }

    /**
     * Scans row by row, so points come out top to bottom and left to right; the mask drops the
     * alpha byte.
     */
    private static List<Point> greenPoints(StereoPlotSync.PlotPanel panel) {
        BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        panel.paint(image.getGraphics());
        List<Point> points = new ArrayList<>();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0x00FF00) {
                    points.add(new Point(x, y));
                }
            }
        }
        return points;
    }
}
