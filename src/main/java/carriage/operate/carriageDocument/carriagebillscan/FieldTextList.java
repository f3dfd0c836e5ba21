/*
 * Fixed-size Serializable array for passing objects through Intent extras. Slots start as plain
 * Object placeholders, which are not Serializable, so each slot must be set before serialization.
 */
package carriage.operate.carriageDocument.carriagebillscan;

import java.io.Serializable;

public class FieldTextList implements Serializable
{
	private static final long serialVersionUID = 1L;
	private Object [] save_object ;
    int save_size ;

    public FieldTextList(int save_size)
    {
        this.save_size = save_size ;
        save_object = new Object[ save_size ];

        for(int in_i=0;in_i<save_size;in_i++)
        {
            save_object[ in_i ] = new Object();
        }
    }

    public Object GetObject(int index)
    {
        return save_object[index];
    }

    public void SetObject(int index,Object save_object)
    {
        this.save_object[index] = save_object ;
    }

}
