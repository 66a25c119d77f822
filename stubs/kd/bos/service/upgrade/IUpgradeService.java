/* Stand-in for the host platform's upgrade step interface: hooks run before and after an upgrade
 * SQL file; both default to a successful result so an implementer overrides only the one it needs. */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
