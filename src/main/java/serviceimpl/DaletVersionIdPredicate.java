/*
 * A Guava predicate that keeps installation descriptors whose getSelf() value equals the version
 * id given to the constructor.
 */
package serviceimpl;

import com.google.common.base.Predicate;

import service.serviceapi.DaletInstallationDescriptor;

public class DaletVersionIdPredicate implements Predicate<DaletInstallationDescriptor> {

    long versionId;

    public DaletVersionIdPredicate(long versionId) {
        this.versionId = versionId;
    }

    @Override
    public boolean apply(DaletInstallationDescriptor daletVersionDescriptor) {
        return daletVersionDescriptor.getSelf() == versionId;
    }
}
