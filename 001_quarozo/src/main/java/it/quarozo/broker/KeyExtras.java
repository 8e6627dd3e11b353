/*
 * Holds the optional filters of a key request: relation and walking-relation strings, a key range,
 * a frequency range, a ratio range and a regular-expression string. The fields are
 * package-private, so classes in this package read them directly. Each constructor fills a
 * different subset and leaves the rest unset, using null for strings and -1 for the int bounds.
 */
package it.quarozo.broker;

/**
 * Objects of this class are used as parameters for key requests.
 *
 * The object collects the following information
 * <ul>
 * <li>rel</li> relation string
 * <li>walkRel</li> walking relation
 * <li>minK</li> lower limit key
 * <li>maxK</li> upper limit key
 * <li>minF</li> lower limit frequency
 * <li>maxF</li> upper limit frequency
 * <li>minR</li> lower limit ratio
 * <li>maxR</li> upper limit ratio
 * </ul>
 */
public class KeyExtras {
    /**
     * Both relation strings stay null when a constructor does not take them; overloads without a
     * walking-relation argument never assign walkRel and rely on its Java default of null.
     */
    String  rel,
            walkRel;
    int     minF,
            maxF;
    String  minK,
            maxK;
    int     minR,
            maxR;
    String regexp;

    public KeyExtras()
    {
        rel = walkRel = null;
        maxK = minK = null;
        // -1 marks each numeric bound as not given; this no-argument form leaves every field
        // unset.
        minR = minF = maxR = maxF = -1;
        regexp = null;
    }
    
    /**
     * Sets only the relation; walkRel is not assigned here and keeps its default null.
     */
    public KeyExtras(String _rel)
    {
        rel     = _rel;
        maxK = minK = null;
        minR = minF = maxR = maxF = -1;
        regexp = null;
    }

    public KeyExtras(String _rel, String _walkRel)
    {
        rel     = _rel;
        walkRel = _walkRel;
        maxK = minK = null;
        minR = minF = maxR = maxF = -1;
        regexp = null;
    }

    /**
     * Frequency range only, with no relation, key range or ratio range.
     */
    public KeyExtras(int _minF, int _maxF)
    {
        rel = walkRel = null;
        maxK = minK = null;
        minF = _minF;
        maxF = _maxF;
        minR = maxR = -1;
        regexp = null;
    }

    public KeyExtras(String _rel, int _minF, int _maxF)
    {
        rel     = _rel;
        maxK = minK = null;
        minF = _minF;
        maxF = _maxF;
        minR = maxR = -1;
        regexp = null;
    }


    /**
     * The only constructor that sets regexp; every other one leaves it null.
     */
    public KeyExtras(String _rel, int _minF, int _maxF, String reg ) {
      rel = _rel;
      maxK = minK = null;
      minF = _minF;
      maxF = _maxF;
      minR = maxR = -1;
      regexp = reg;
    }

    public KeyExtras(String _rel, String _walkRel, int _minF, int _maxF)
    {
        rel     = _rel;
        walkRel = _walkRel;
        maxK = minK = null;
        minF = _minF;
        maxF = _maxF;
        minR = maxR = -1;
        regexp = null;
    }

    /**
     * Adds a key range from _minK to _maxK; walkRel keeps its default null because this overload
     * does not take it.
     */
    public KeyExtras(String _rel, int _minF, int _maxF, String _minK, String _maxK)
    {
        rel     = _rel;
        minK    = _minK;
        maxK    = _maxK;
        minF = _minF;
        maxF = _maxF;
        minR = maxR = -1;
        regexp = null;
    }

    public KeyExtras(String _rel, String _walkRel, int _minF, int _maxF, String _minK, String _maxK)
    {
        rel     = _rel;
        walkRel = _walkRel;
        minK    = _minK;
        maxK    = _maxK;
        minF = _minF;
        maxF = _maxF;
        minR = maxR = -1;
        regexp = null;
    }

    /**
     * Frequency and ratio ranges without any relation or key bounds.
     */
    public KeyExtras(int _minF, int _maxF, int _minR, int _maxR)
    {
        rel = walkRel = null;
        maxK = minK = null;
        minF = _minF;
        maxF = _maxF;
        minR = _minR;
        maxR = _maxR;
        regexp = null;
    }

    public KeyExtras(String _rel, int _minF, int _maxF, int _minR, int _maxR)
    {
        rel     = _rel;
        maxK = minK = null;
        minF = _minF;
        maxF = _maxF;
        minR = _minR;
        maxR = _maxR;
        regexp = null;
    }

    public KeyExtras(String _rel, String _walkRel, int _minF, int _maxF, int _minR, int _maxR)
    {
        rel     = _rel;
        walkRel = _walkRel;
        maxK = minK = null;
        minF = _minF;
        maxF = _maxF;
        minR = _minR;
        maxR = _maxR;
        regexp = null;
    }

    public KeyExtras(String _rel, int _minF, int _maxF, int _minR, int _maxR, String _minK, String _maxK)
    {
        rel     = _rel;
        minK    = _minK;
        maxK    = _maxK;
        minF = _minF;
        maxF = _maxF;
        minR = _minR;
        maxR = _maxR;
        regexp = null;
    }

    /**
     * Sets every field except regexp, which stays null.
     */
    public KeyExtras(String _rel, String _walkRel, int _minF, int _maxF, int _minR, int _maxR, String _minK, String _maxK)
    {
        rel     = _rel;
        walkRel = _walkRel;
        minK    = _minK;
        maxK    = _maxK;
        minF = _minF;
        maxF = _maxF;
        minR = _minR;
        maxR = _maxR;
        regexp = null;
    }
}
