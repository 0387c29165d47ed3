// Stand-in for the Google Play services Tasks API (names as the app uses them).
package tasks;

public interface OnFailureListener {
   void onFailure(Exception e);
}
