/*
 * Slices encoded Chunks into pages of up to 20 lines of 48 bytes. PrintBuffer's encoding thread
 * appends chunks and then a null end marker. Printer's sender loop polls nextPacket, which waits
 * until 20 lines are ready; after the marker it returns the remainder as the last page. chunkIndex
 * and lineOffset form a read cursor across chunks, copiedLines against totalLines tracks what
 * remains, and clear resets everything for a new job.
 */
package pos.printer;

import java.util.ArrayList;

import app.log.Logger;

public class ChunkQueue extends ArrayList<Chunk>
{
	private static ChunkQueue instance;

	private int chunkIndex = 0;
	private int lineOffset = 0;
	private int chunkCount = 0;
	private int totalLines = 0;
	private int copiedLines = 0;

	byte[] buffer = null;
	int pageLines = 0;
	volatile boolean ended = false;

	private ChunkQueue()
	{

	}

	/**
	 * Walks the cursor across chunk boundaries; e.g. with chunks of 15 and 10 lines and lines=20,
	 * it copies 15 lines, then 5 from the second chunk, leaving lineOffset at 5.
	 */
	private void fillBuffer(int lines)
	{
		buffer = new byte[lines * 48];
		int filledLines = 0;
		while (filledLines < lines)
		{
			Logger.logInfo(getClass(), "nowIndex " + chunkIndex);
			Logger.logInfo(getClass(), "nowLine " + lineOffset);
			Chunk ck = this.get(chunkIndex);
			int leftLine = ck.getLineCount() - lineOffset;

			if (leftLine == 0)
			{
				Logger.logInfo (getClass(), "leftLine == 0 ");
				++chunkIndex;
				lineOffset = 0;
				continue;
			}

			if (leftLine >= lines - filledLines)
			{
				System.arraycopy(ck.getData(), lineOffset * 48, buffer, filledLines * 48 + 0, (lines - filledLines) * 48);
				copiedLines += lines - filledLines;
				lineOffset += (lines - filledLines);
				break;
			}
			else if (leftLine < lines - filledLines)
			{
				System.arraycopy(ck.getData(), lineOffset * 48, buffer, filledLines * 48 + 0, leftLine * 48);
				copiedLines += leftLine;
				filledLines += leftLine;
				if (chunkIndex < chunkCount - 1)
				{
					++chunkIndex;
				}
				lineOffset = 0;
			}
		}
	}

	public static ChunkQueue getInstance()
	{
		if (instance == null)
			instance = new ChunkQueue();
		return instance;
	}

	@Override
	public boolean add(Chunk ck)
	{
		// A null chunk sets ended and is stored but not counted in chunkCount or totalLines.
		if (ck == null)
		{
			ended = true;
		}
		else
		{
			++chunkCount;
			totalLines += ck.getLineCount();
		}

		return super.add(ck);
	}

	@Override
	public void clear()
	{
		super.clear();
		chunkIndex = 0;
		lineOffset = 0;
		chunkCount = 0;
		copiedLines = 0;
		totalLines = 0;
		ended = false;
	}

	public Packet nextPacket()
	{
		if (ended)
		{
			if (totalLines - copiedLines <= 20)
			{
				pageLines = totalLines - copiedLines;
				fillBuffer(pageLines);
				return new Packet(buffer, Packet.STATUS_LAST);
			}
			else
			{
				pageLines = 20;
				fillBuffer(pageLines);
				return new Packet(buffer, Packet.STATUS_MIDDLE);
			}
		}
		else
		{
			if (totalLines - copiedLines < 20 || size() < 1)
			{
				return new Packet(null, Packet.STATUS_WAIT);
			}
			else
			{
				pageLines = 20;
				fillBuffer(pageLines);
				return new Packet(buffer, Packet.STATUS_MIDDLE);
			}
		}
	}
}
