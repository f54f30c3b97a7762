/*
 * Lists the signature algorithms, five RSA digests and SM2. Each is tied to a fixed integer code
 * from 1 to 6 and to a label that its own getInfo body returns.
 */
package com.ft.keyinterface;

public enum FTSignAlg
{
    FTM_RSA_MD5(1)
    {
        @Override
        public String getInfo()
        {
            return "算法MD5";
        }
    },
    FTM_RSA_SHA1(2)
    {
        @Override
        public String getInfo()
        {
            return "算法SHA1";
        }
    },
    FTM_RSA_SHA256(3)
    {
        @Override
        public String getInfo()
        {
            return "算法SHA256";
        }
    },
    FTM_RSA_SHA384(4)
    {
        @Override
        public String getInfo()
        {
            return "算法SHA384";
        }
    },
    FTM_RSA_SHA512(5)
    {
        @Override
        public String getInfo()
        {
            return "算法SHA512";
        }
    },
    FTM_SM2(6)
    {
        @Override
        public String getInfo()
        {
            return "算法SM2";
        }
    };

    /**
     * Set once by the constructor from the number in each constant's declaration, and read through
     * getValue.
     */
    private int value;

    private FTSignAlg(int new_value)
    {
        value = new_value;
    }

    public int getValue()
    {
        return value;
    }

    // Looks up by the code getValue() returns, so valueOf(x.getValue()) returns x
    static public FTSignAlg valueOf(int value)
    {
        // These codes repeat the constructor arguments above, so adding or renumbering a constant
        // needs a matching case here.
        switch (value)
        {
            case 1:
                return FTM_RSA_MD5;
            case 2:
                return FTM_RSA_SHA1;
            case 3:
                return FTM_RSA_SHA256;
            case 4:
                return FTM_RSA_SHA384;
            case 5:
                return FTM_RSA_SHA512;
            case 6:
                return FTM_SM2;
            default:
                // Any code outside 1 to 6 gives null, so callers must check before use.
                return null;
        }
    }

    /**
     * Abstract, so every constant must declare its own body that overrides getInfo.
     */
    public abstract String getInfo();
}
