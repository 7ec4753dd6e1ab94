package gps;

/*
*
* Basic Java Implementation of Circular Queue/Buffer
* 
* */
 
public class CircularBuffers {

 /**
  * Fixed-capacity ring that overwrites the oldest slot once full; fp starts at -1 so the first
  * insert lands at index 0.
  */
 private int fp; // index of the last inserted element
 private int qs; // queue size
 private Object[] q;
 private int qMaxSize;

 public CircularBuffers(int s) {
   qMaxSize = s;
   fp = -1;
   qs = 0;
   q = new Object[s];
 }
 
 // deleting front of the queue
 public Object delete() {
   if (!emptyq()) {
     qs--;
     // Advances fp and returns the element at the new position, so removal starts at the slot
     // after the last insert.
     fp = (fp + 1) % qMaxSize;
     return q[fp];
   } else {
     System.err.println("Underflow");
     return null;
   }
 }

 // inserting into queue
 public void insert(Object element) {
   // Wraps to 0 after the last slot; when full the oldest element is overwritten and qs stays at
   // qMaxSize.
   fp++;
   if (fp == qMaxSize)
     fp = 0;
   q[fp] = element;
   if (qs < qMaxSize) {
     qs++;
   }
 }
 
 public boolean emptyq() {
   return (qs == 0);
 }
 
 public int size() {
   return qs;
 }

 public Object get(int pos) {
	 if (qs == 0) {
		 return null;
	 } else {
		 // pos is an offset from fp with at most one wrap; pos must stay below qMaxSize or p can
		 // still overflow the array.
		 int p = fp + pos;
		 if (p >= qMaxSize) {
			 p = p - qMaxSize;
		 }
		return q[p];
	 }
 }

public boolean fullq() {
	return qs == qMaxSize;
}
}
