package net.belrerix.pki.keyx.bean.websocket.inner;

/**
 * One hex block of a streamed message: block index of count blocks, total_size bytes in all.
 */
public class DataBlock {
    int index;
    int count;
    int total_size;
    String data;

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    public int getTotal_size() {
        return total_size;
    }

    public String getData() {
        return data;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTotal_size(int total_size) {
        this.total_size = total_size;
    }

    public void setData(String data) {
        this.data = data;
    }
}
