/*
 * Counts the frames drawn in the last two seconds and paints the rate in the top-left corner. Each
 * hit call stores the current time in a ring buffer and drops timestamps older than the window.
 * Starting two seconds after construction, it draws the text with the given color and font, then
 * restores the previous ones.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class FPSCount {
    /**
     * A window of 2000 ms; maxn is the buffer capacity, which is enough for 10000 frames per
     * second over the window.
     */
    static final int time = 2000, maxn = 20000;
    Queue q = new Queue(maxn);
    long sum = 0;
    long len = 0;
    long start = System.currentTimeMillis();

    public FPSCount() {}

    public void hit(Graphics g, Color color, Font font) {
        long t = System.currentTimeMillis();
        long windowStart = t-time;
        while(!q.empty() && q.peek() < windowStart) {
            sum -= q.remove();
            len--;
        }
        q.insert(t);
        sum += t;
        len++;

        // Nothing is drawn during the first window, while the count would still be partial.
        if(t-start <= time) return;

        Color c = g.getColor();
        Font f = g.getFont();

        g.setColor(color);
        g.setFont(font);

        // Frames per second over the window: 120 frames over 2000 ms gives 120 * 1e5 / 2000 / 100
        // = 60.
        String s = "FPS: " + String.valueOf((int) (len * 1e5 / time / 100));

        FontMetrics m = g.getFontMetrics();

        g.setColor(color);
        g.drawString(s, 10, 5 + m.getHeight());

        g.setColor(c);
        g.setFont(f);
    }

    // Fixed-capacity ring buffer of timestamps
    private static class Queue {
        private final static int SIZE = 10;
        private long[] data = null;
        private int count = 0;
        private int head = 0;
        private int tail = 0;

        /**
         * Capacity is at least SIZE, so smaller requests get 10 slots.
         */
        public Queue(int cap) {
            if(cap < SIZE) cap = SIZE;
            data = new long[cap];
        }

        public boolean empty() {
            if(count == 0)
                return true;
            else
                return false;

        }
        public void insert(long obj) {
            if(full()) return;

            data[tail] = obj;
            tail = (tail+1) % data.length;
            count++;
        }

        public long remove() {
            // remove and peek return -1 when empty.
            long o = -1;
            if(!empty()) {
                o = data[head];
                head = (head+1) % data.length;
                count--;
            }

            return o;
        }

        public long peek() {
            if(empty()) return -1;
            return data[head];
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            if(!empty()) {
                sb.append(data[head]);
                for(int i = (head+1) % data.length;
                    i != tail;
                    i = (i+1) % data.length) {
                    sb.append("," + data[i]);
                }
            }
            sb.append(']');
            return sb.toString();
        }

        private boolean full() {
            // head equals tail both when the buffer is empty and when it is full; count tells the
            // two apart.
            if(head == tail && count != 0) return true;
            else return false;
        }
    }
}
