/*
 * Result model carrying a p10 string and an int symmAlog alongside BaseModel's status and errmsg.
 */
package net.belrerix.pki.keyx.bean.selfservice;

public class P10Model extends BaseModel {

    public P10Model() {
    }

    public P10Model(int status,String errmsg,String p10,int symmAlog){
        super(status,errmsg);
        this.p10=p10;
        this.symmAlog=symmAlog;
    }

    String p10;
    /**
     * Read and written through getSymmAlgo and setSymmAlgo, so accessor-based code sees this
     * property as symmAlgo, not as the field's own spelling.
     */
    int symmAlog;

    public String getP10() {
        return p10;
    }

    public int getSymmAlgo() {
        return symmAlog;
    }

    public void setP10(String p10) {
        this.p10 = p10;
    }

    public void setSymmAlgo(int symmAlog) {
        this.symmAlog = symmAlog;
    }


}
