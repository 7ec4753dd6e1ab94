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
     // The oldest element sits qs slots behind fp (the last insert); fp stays where it is.
     return q[(fp - qs + qMaxSize) % qMaxSize];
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
		 // pos counts from the oldest element, which sits qs - 1 slots behind fp; pos must stay
		 // below qMaxSize or p can still overflow the array.
		 int p = fp - qs + 1 + pos;
		 if (p < 0) {
			 p = p + qMaxSize;
		 }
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
