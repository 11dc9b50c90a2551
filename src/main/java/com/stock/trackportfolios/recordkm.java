package com.stock.trackportfolios;

/**
 * The best split times in s over 1, 5, 10, 21 and 42 units of the chosen distance; 0 when no run
 * reached that distance.
 */
public class recordkm {
    private long best1;
    private long best5;
    private long best10;
    private long best21;
    private long best42;

    public recordkm(long best1, long best5, long best10, long best21, long best42) {
        this.best1 = best1;
        this.best5 = best5;
        this.best10 = best10;
        this.best21 = best21;
        this.best42 = best42;
    }

    public long getBest1() {
        return best1;
    }

    public long getBest5() {
        return best5;
    }

    public long getBest10() {
        return best10;
    }

    public long getBest21() {
        return best21;
    }

    public long getBest42() {
        return best42;
    }
}
