/*
 * Holds one parsed key entry: its numeric key identifier, its text and its frequency.
 */
package it.quarozo.broker;

class QKey {
    public int number;
    public String key;
    public int frequency;

    public QKey(int number, String key, int frequency)
    {
        this.number = number;
        this.key = key;
        this.frequency = frequency;
    }
}
