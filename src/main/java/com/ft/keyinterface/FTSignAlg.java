package com.ft.keyinterface;

/**
 * Each algorithm carries a numeric code (1 to 6, via getValue) and a readable label (via getInfo).
 */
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

    private int value;

    private FTSignAlg(int new_value)
    {
        value = new_value;
    }

    public int getValue()
    {
        return value;
    }

    // Looks up by zero-based position, not by getValue()
    static public FTSignAlg valueOf(int value)
    {
        // Positions and codes differ by one. For example, valueOf(1) returns FTM_RSA_SHA1, whose
        // getValue() is 2, so valueOf(x.getValue()) does not return x.
        switch (value)
        {
            case 0:
                return FTM_RSA_MD5;
            case 1:
                return FTM_RSA_SHA1;
            case 2:
                return FTM_RSA_SHA256;
            case 3:
                return FTM_RSA_SHA384;
            case 4:
                return FTM_RSA_SHA512;
            case 5:
                return FTM_SM2;
            default:
                // Any position outside 0 to 5 gives null, so callers must check before use.
                return null;
        }
    }

    public abstract String getInfo();
}
