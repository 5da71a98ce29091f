// Stand-in for Tensura's existence (EP) storage, written from this project's callers.
package io.github.manasmods.tensura.storage.ep;

public interface IExistence {
    double getEP();

    void setEP(double ep);

    /** Marks the storage for a sync to the owner's client. */
    void markDirty();
}
