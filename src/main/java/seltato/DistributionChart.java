package seltato;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import welroren.bo.SchedulePeriod;

/**
 * Draws the distribution of a schedule's periods over the week: the width stands for Monday (day 1)
 * to Sunday (day 7), each period's span from its start to its end time is filled, and a line marks
 * each day.
 */
public final class DistributionChart
{
    private static final int MINUTES_PER_WEEK = 7 * 24 * 60;

    private DistributionChart()
    {
    }

    public static BufferedImage createImage(int width, int height, List<SchedulePeriod> periods, boolean active)
    {
        BufferedImage img = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(active ? new Color(0x2e7d32) : Color.GRAY);
        for (SchedulePeriod period : periods) {
            int start = weekMinute(period.getStartDay(), period.getStartHour(), period.getStartMinute());
            int end = weekMinute(period.getEndDay(), period.getEndHour(), period.getEndMinute());
            if (start < 0 || end < 0)
                continue;
            if (end < start) {
                fill(g, img, start, MINUTES_PER_WEEK);
                fill(g, img, 0, end);
            } else {
                fill(g, img, start, end);
            }
        }
        g.setColor(Color.LIGHT_GRAY);
        for (int day = 1; day < 7; day++) {
            int x = day * img.getWidth() / 7;
            g.drawLine(x, 0, x, img.getHeight() - 1);
        }
        g.dispose();
        return img;
    }

    /** Minutes since Monday 0:00, or -1 where a field is unset or still to be chosen at random. */
    private static int weekMinute(Long day, Integer hour, Integer minute)
    {
        if (day == null || hour == null || minute == null || day < 1 || hour < 0 || minute < 0)
            return -1;
        return (int) ((Math.min(day, 7) - 1) * 24 * 60 + Math.min(hour, 23) * 60 + Math.min(minute, 59));
    }

    private static void fill(Graphics2D g, BufferedImage img, int from, int to)
    {
        int x1 = from * img.getWidth() / MINUTES_PER_WEEK;
        int x2 = to * img.getWidth() / MINUTES_PER_WEEK;
        g.fillRect(x1, 0, Math.max(1, x2 - x1), img.getHeight());
    }
}
