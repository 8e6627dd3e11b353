package it.quarozo.broker;

/**
 * Lets ServerObserver hand off progress text and key updates to an external tracker.
 */
public interface ObserverStatus {
  /**
   * Gets the low level status
   *
   * @return a short string describing the job status
   */
  String getProgressString();
  /**
   * Notifies that the last included doc had keysn Identifier
   *
   * @param n last included doc keyssn Identifier
   */
  void updateKey(int n);
}
