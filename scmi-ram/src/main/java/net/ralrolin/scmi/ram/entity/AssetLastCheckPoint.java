package net.ralrolin.scmi.ram.entity;

import com.ibm.ram.client.RAMAsset;

import java.util.Date;
import java.util.List;

import net.ralrolin.scmi.ram.util.AssetAction;
import net.ralrolin.scmi.ram.util.RAMUtils;

/**
 * The class is used to record the last detection by SCMI for a RAM asset. This
 * is the information that will be persisted into client state file for the
 * asset.
 * 
 */
public final class AssetLastCheckPoint
{

    /**
     * The RAM Asset object
     */
    private RAMAsset                    asset;

    /**
     * Date object records when did SCMI checked the last time for this asset
     */
    private Date                        lastCheckedDate      = new Date();

    /**
     * The action of this asset. 
     */
    private AssetAction     assetAction;

    /**
     * This field is used in fail cases which asset is already deleted and previous info can not be restored
     */
    private String deletedAssetUID;
    
    /**
     * List of this asset's versions. 
     */
    private List<String> versionList;
    

    /**
     * asset may be null for an asset that can no longer be found. Then setDeletedAssetUID must
     * supply the UID that getAssetUid and toString fall back to.
     */
    public AssetLastCheckPoint(RAMAsset asset, Date lastCheckedDate, AssetAction assetAction, 
                    List<String> versions)
    {
        super();
        this.asset = asset;
        // Replaces the new Date() field default.
        this.lastCheckedDate = lastCheckedDate;
        this.assetAction = assetAction;
        this.versionList = versions;
    }

    public AssetAction getAssetAction()
    {
        return assetAction;
    }

    public void setAssetAction(AssetAction assetAction)
    {
        this.assetAction = assetAction;
    }

    public RAMAsset getAsset()
    {
        return asset;
    }

    public Date getLastCheckedDate()
    {
        return lastCheckedDate;
    }

    public String getAssetName()
    {
        // Needs a non-null asset.
        return asset.getName();
    }
    
    public String getAssetUid()
    {
        if (asset != null) 
        { 
            // Normalized so the value matches the keys that RAMClient builds with
            // RAMUtils.normalizeAssetUID.
            return RAMUtils.normalizeAssetUID(asset.getIdentification().getGUID()); 
        }
        return deletedAssetUID;
    }

    /**
     * Covers asset, action and date only. Checkpoints that differ only in versionList or
     * deletedAssetUID hash and compare equal, which keeps hashCode and equals consistent.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((asset == null) ? 0 : asset.hashCode());
        result = prime * result + ((assetAction == null) ? 0 : assetAction.hashCode());
        result = prime * result + ((lastCheckedDate == null) ? 0 : lastCheckedDate.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof AssetLastCheckPoint))
        {
            return false;
        }
        AssetLastCheckPoint other = (AssetLastCheckPoint)obj;
        if (asset == null)
        {
            if (other.asset != null)
            {
                return false;
            }
        }
        else if (!asset.equals(other.asset))
        {
            return false;
        }
        if (assetAction != other.assetAction)
        {
            return false;
        }
        if (lastCheckedDate == null)
        {
            if (other.lastCheckedDate != null)
            {
                return false;
            }
        }
        else if (!lastCheckedDate.equals(other.lastCheckedDate))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // versionList must be non-null here.
        return "AssetLastCheckPoint [asset=" + (asset == null ? deletedAssetUID : asset.getIdentification().getGUID())
                        + ", lastCheckedDate=" 
                        + lastCheckedDate + ", assetAction=" + assetAction + ", versions=" 
                        + versionList.toString() + "]";
    }

    public void setDeletedAssetUID(String deletedAssetUID)
    {
        this.deletedAssetUID = deletedAssetUID;
    }

    public List<String> getVersionList() {
        return versionList;
    }

    public void setVersionList(List<String> versionList) {
        this.versionList = versionList;
    }
}
