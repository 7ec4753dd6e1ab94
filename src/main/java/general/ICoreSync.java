package general;

/**
 * Handler run after the sync downloaded the rows of a table.
 */
public interface ICoreSync extends ICoreModule {
    /**
     * Implementers must provide both overloads; the interface has no defaults.
     */
    void AfterDownload(int pSettingItemID, boolean pIsMoreData);

    void AfterDownload(int pSettingForDevice, int pPri_Key, boolean pData);
}
