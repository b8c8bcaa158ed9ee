package com.elderix.sdk.controller;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads a file made of several concatenated gzip members. At the end of each member it creates a
 * new instance on the same pushback stream, and reads continue from the newest one.
 */
public final class MultiMemberGzipInputStream extends GZIPInputStream {

    // reference to the first stream of the chain

    private MultiMemberGzipInputStream root;

    // reference to the last IS

    private MultiMemberGzipInputStream next;

    // true iff this IS has reached the very end of the GZIP file.

    private boolean                    reachedEnd;

    private int                        bufferSize = -1;

    public MultiMemberGzipInputStream(InputStream in) throws IOException {
        // push-back stream is used to gather unused bytes.
        super(new PushbackInputStream(in, 1024));
    }

    private MultiMemberGzipInputStream(MultiMemberGzipInputStream parent)
            throws IOException {
        super(parent.in);
        // Every member points to the first stream. The first stream's next always names the newest
        // member.
        this.root = parent.root != null ? parent.root : parent;
        this.root.next = this;
    }

    private MultiMemberGzipInputStream(MultiMemberGzipInputStream parent, int buf)
            throws IOException {
        super(parent.in, buf);
        this.bufferSize = buf;
        this.root = parent.root != null ? parent.root : parent;
        this.root.next = this;
    }

    /**
     * Walks next to the newest member, so a read on the root resumes there. Once the last member
     * sets reachedEnd, every later read returns -1.
     */
    @Override
    public int read(byte[] buf, int off, int len) throws IOException {

        // continue with the newest member stream, if there is one

        MultiMemberGzipInputStream curr = this;
        while (curr.reachedEnd == false)
        {
            if (curr.next != null)
            {
                curr = curr.next;
                continue;
            }

            int read = curr.superRead(buf, off, len);

            // do we still have data to read?

            if (read != -1)
            {
                return read;
            }

            // are there bytes left beyond the 8-byte trailer of this member?

            int remain = curr.inf.getRemaining();
            if (remain > 8)
            {
                // yes; push the bytes back and create a new IS to
                // read from them.
                ((PushbackInputStream) curr.in).unread(curr.buf, curr.len
                        - (remain - 8), remain - 8);
            }
            else
            {
                // Make sure we have at least one byte to read on the
                // next pass.  Otherwise, our caller may interpret the
                // return code incorrectly.  If we cannot read a byte,
                // we are at EOF.
                byte[] b = new byte[1];
                if (curr.in.read(b, 0, 1) == -1)
                {
                    curr.reachedEnd = true;
                    return -1;
                }
                else
                {
                    ((PushbackInputStream) curr.in).unread(b, 0, 1);
                }
            }

            if (curr.bufferSize == -1)
            {
                curr = new MultiMemberGzipInputStream(curr);
            }
            else
            {
                curr = new MultiMemberGzipInputStream(curr, curr.bufferSize);
            }
        }

        return -1;
    }

    private int superRead(byte[] buf, int off, int len) throws IOException
    {
        return super.read(buf, off, len);
    }
}
