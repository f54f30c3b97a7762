/*
 * Applies name constraints to the IP address entries of a GeneralNames list. The public check
 * takes each iPAddress name and compares it byte by byte with every subtree base through match.
 * The private check then turns each match into allow or deny according to the permitted flag. The
 * public match reports whether a subtree's base is an IP address, and getInstance builds a fresh,
 * stateless instance on every call.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public class IPAddressConstraintsChecker implements NameConstraintsChecker
{
    private IPAddressConstraintsChecker()
    {
    }
    
    private boolean check(boolean permitted, byte[] subtree, byte[] generalName)
    {
        // A permitted list allows a name only on a match, and an excluded list allows it only when
        // there is no match.
        if(match(subtree, generalName))
        {
            return permitted ? true : false;
        }
        
        return permitted ? false : true;
    }

    public static IPAddressConstraintsChecker getInstance()
    {
    	return new IPAddressConstraintsChecker();
    }
    
    // subTree holds the address followed by the mask
    private boolean match(byte[] subTree, byte[] dataTree)
    {
        // Each constraint carries an address plus a mask, so a 4-byte name needs an 8-byte base
        // and a 16-byte name needs a 32-byte base; mixing the two never matches.
        if(dataTree.length*2 != subTree.length) return false;
        for(int i=0;i<dataTree.length;i++)
        {
            int result = dataTree[i] & subTree[dataTree.length+i];
            if(result > 127) result -= 256;
            if((byte)result != subTree[i]) return false;
        }
        return true;
    }    
    
    @Override
    public boolean check(boolean permitted, GeneralSubtree[] subtrees,
            GeneralNames names, X500Name data) throws PkiException
    {
        // With no names there is nothing to constrain, so the check passes.
        if(names == null) return true;
        int count = names.size();
        for(int i=0;i<count;i++)
        {
            GeneralName name = names.get(i);
            if(name.getType() != GeneralName.IPADDRESS_TYPE) continue; // iPAddress
            
            byte[] ip = name.getIPAddress();
            boolean hasAllow = false;
            
            for(GeneralSubtree subtree : subtrees)
            {
                GeneralName base = subtree.getBase();
                if(base.getType() != GeneralName.IPADDRESS_TYPE) throw new UnsupportedNameConstraintsException("subtree not ipaddress");
                byte[] baseip = base.getIPAddress();
                if(baseip.length != 8 && baseip.length != 32)
                    throw new UnsupportedNameConstraintsException("not ipv4 or ipv6 constraint");
                
                // For an excluded list, any matching subtree rejects the name at once; for a
                // permitted list, one match is enough and misses are ignored.
                if(check(permitted, baseip, ip))
                {
                    hasAllow = true;
                }
                else
                {
                    if(permitted == false)//deny
                        return false;
                }
            }
            
            if(hasAllow == false) return false;
        }
        
        return true;
    }

    @Override
    public boolean match(GeneralSubtree subtree)
    {
        try
        {
            if(subtree.getBase().getType() == GeneralName.IPADDRESS_TYPE) return true;
        }
        catch(PkiException ex)
        {
            return false;
        }
        
        return false;
    }
}
