/*
 * Class loader for patch dexes that prefers its own classes over the app's. The superclass gets
 * the system class loader as parent, so standard delegation reaches only that loader before
 * findClass. findClass then searches the patch dexes and falls back to the app loader kept in
 * parentLoader. Resource lookups go to Object's loader, then the own dexes, then parentLoader, and
 * getResources chains all three through CompositeEnumeration.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import com.netease.ntunisdk.unifix_hotfix_library.anno.UFKeep;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class UFDexClassLoader extends BaseDexClassLoader {
    public final ClassLoader parentLoader;

    public UFDexClassLoader(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, ClassLoader.getSystemClassLoader());
        // The given parent is stored rather than passed to super, so it is consulted only after
        // the patch dexes.
        this.parentLoader = parent;
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> c = null;
        try {
            // A miss in the patch dexes is not an error here; it falls through to parentLoader,
            // and any ClassNotFoundException from parentLoader is the one the caller sees.
            c = super.findClass(name);
        } catch (ClassNotFoundException ignored) {
        }
        if (c != null) {
            return c;
        }
        return parentLoader.loadClass(name);
    }

    @Override
    public URL getResource(String name) {
        // The first non-null URL wins; null means none of the three loaders had the resource.
        URL res = Object.class.getClassLoader().getResource(name);
        if (res != null) {
            return res;
        }
        res = findResource(name);
        if (res != null) {
            return res;
        }
        res = parentLoader.getResource(name);
        return res;
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        @SuppressWarnings("unchecked")
        Enumeration<URL>[] arr = new Enumeration[3];
        arr[0] = Object.class.getClassLoader().getResources(name);
        arr[1] = findResources(name);
        arr[2] = parentLoader.getResources(name);
        return new CompositeEnumeration<URL>(arr);
    }


    @UFKeep
    public class CompositeEnumeration<E> implements Enumeration<E> {
        public Enumeration<E>[] enumerations;
        public int index = 0;

        public CompositeEnumeration(Enumeration<E>[] e) {
            this.enumerations = e;
        }

        @Override
        public boolean hasMoreElements() {
            // Skips null or exhausted enumerations. index only grows, so a drained enumeration is
            // never revisited.
            while (index < enumerations.length) {
                Enumeration<E> e = enumerations[index];
                if (e == null || !e.hasMoreElements()) {
                    index++;
                    continue;
                }
                return true;
            }
            return false;
        }

        @Override
        public E nextElement() {
            // Calling hasMoreElements first moves index to the next non-empty enumeration before
            // reading from it.
            if (!hasMoreElements()) {
                throw new NoSuchElementException();
            }
            return enumerations[index].nextElement();
        }
    }
}
