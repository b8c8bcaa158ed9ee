/*
 * Keeps ad entries unique by id and ordered by a timestamp stamped at insertion, with fictitious
 * entries placed a day into the future. Adding any non-fictitious entry evicts every fictitious
 * one. Removals match by id only.
 */
package com.elderix.sdk.controller;

import com.elderix.sdk.model.AdEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class AdQueue
{
    List<AdEntry> entries = null;

    AdQueue()
    {
        this.entries = new ArrayList<AdEntry>();
    }

    /**
     * If the id is already queued, the call does nothing, so the first entry for an id keeps its
     * place and its timestamp.
     */
    void add(AdEntry entry)
    {
        for (AdEntry e : entries)
        {
            if (e.id.equals(entry.id))
            {
                return;
            }
        }

        // backup entries are ordered one day later
        entry.timestamp = System.currentTimeMillis() + (entry.fictitious ? 1000 * 60 * 60 * 24 : 0);
        if (entry.fictitious == false)
        {
            for (Iterator<AdEntry> iter = entries.iterator(); iter.hasNext();)
            {
                AdEntry e = iter.next();
                if (e.fictitious)
                {
                    iter.remove();
                }
            }
        }
        entries.add(entry);

        // Sorts by ascending timestamp, and Collections.sort is stable, so equal timestamps keep
        // insertion order; e.g. a real entry stamped now sorts ahead of a fictitious one stamped
        // now + 86,400,000 ms.
        Collections.sort(entries, new Comparator()
        {
            @Override
            public int compare(Object arg0, Object arg1)
            {
                AdEntry lhs = (AdEntry) arg0;
                AdEntry rhs = (AdEntry) arg1;

                if (lhs.timestamp < rhs.timestamp)
                {
                    return -1;
                }
                else if (lhs.timestamp == rhs.timestamp)
                {
                    return 0;
                }
                else
                {
                    return 1;
                }
            }
        });
    }

    public
    int size()
    {
        return entries.size();
    }

    boolean removeById(String id)
    {
        for (AdEntry e : entries)
        {
            // Removing inside the for-each works only because the method returns at once, before
            // the iterator advances.
            if (e.id.equals(id))
            {
                entries.remove(e);
                return true;
            }
        }

        return false;
    }

    /**
     * Matches by id, not identity, so a different object with the same id removes the queued one.
     */
    boolean remove(AdEntry entry)
    {
        for (AdEntry e : entries)
        {
            if (e.id.equals(entry.id))
            {
                entries.remove(e);
                return true;
            }
        }

        return false;
    }

}
