package utilities;

//***********************
// Queue Implementation
//***********************

public class CircularBuffer {

    private int qMaxSize;   //size of Queue
    private Object q[];     //Array that implements the Queue
    private int fp = 0;     //fp = insertion point
    private int qs = 0;     //qs = current queue size

    /**
     * qSize must be at least 1, or the first insert indexes an empty array. fp starts at -1 so the
     * first insert lands at index 0.
     */
    public CircularBuffer(int qSize) {
        qMaxSize = qSize;
        fp = -1;
        qs = 0;
        q = new Object[qMaxSize];
    }

    // remove an object from queue
    public Object delete() {
        Object temp;
        if (!emptyq()) {
            qs--;
            // Adding qMaxSize keeps the operand non-negative before %. For example, qMaxSize 4, fp
            // 1 and qs 3 after the decrement give (1-3+4)%4 = 2.
            temp = q[(fp - qs + qMaxSize) % qMaxSize]; // the oldest item; fp stays the insertion point
            return temp;
        } else {
            System.err.println("Underflow");
            return null;
        }
    }

    // insert an object into the queue
    public void insert(Object j) {
        // When the buffer is full, this overwrites the oldest item and qs stays at qMaxSize.
        if (++fp == qMaxSize)
            fp = 0;
        q[fp] = j;
        if (qs < qMaxSize)
            qs++;
    }

    // check if queue is empty
    public boolean emptyq() {
        return qs == 0;
    }

    // return currentSize of queue
    public int size() {
        return qs;
    }

    public Object get(int i) {
        if (qs == 0)
            return null;

        // i is expected in 0..size()-1, because only one wrap is applied. For example, qMaxSize 4,
        // fp 1, qs 4 and i 0 give 1+1-4+0+4 = 2.
        int idx = fp + 1 - qs + i + qMaxSize; // i counts from the oldest item

        if (idx >= qMaxSize)
            idx = idx - qMaxSize;

        return q[idx];
    }

    public boolean fullq() {
        return qs == qMaxSize;
    }
}
