/*
 * Reads a JSON asset once into a map from category name to a list of entries. Each entry keeps its
 * "name", the string stored under the target key as its value, and child entries taken from any
 * other array-valued key. Lookups then take keys of the form "category.field": they find entries
 * by name or by value, or look in one parent's children. initialize must run first, because
 * getInstance returns null until it does, and later initialize calls are ignored.
 */
package com.eltanix.android.engine.bridge;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.io.BFSAssetFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BFSThirdPartyRegistry
{
	private static BFSThirdPartyRegistry m_instance = null;
	
	/**
	 * The JSON key whose string becomes the value of each entry and child.
	 */
	private String m_target = null;
	
	/**
	 * Maps each category to its entries in file order; query methods only read it.
	 */
	private HashMap<String, ArrayList<ThirdPartyServiceEntry>> m_categories = null;
	
	/**
	 * A name and value pair with optional children; the child list stays null until the first
	 * addChild, so getChildren returns null for an entry without children.
	 */
	private static class ThirdPartyServiceEntry
	{
		private String m_name = null;
		
		private String m_value = null;
		
		private ArrayList<ThirdPartyServiceEntry> m_children;

		public ThirdPartyServiceEntry()
		{
		}
		
		public void addChild(ThirdPartyServiceEntry object)
		{
			if (m_children == null)
			{
				m_children = new ArrayList<ThirdPartyServiceEntry>();
			}
			
			m_children.add(object);
		}
		
		public ArrayList<ThirdPartyServiceEntry> getChildren()
		{
			return m_children;
		}
		
		public String getName()
		{
			return m_name;
		}

		public String getValue()
		{
			return m_value;
		}
		
		public void setName(String name)
		{
			m_name = name;
		}
		
		public void setValue(String value)
		{
			m_value = value;
		}
	}
	
	private BFSThirdPartyRegistry(String fileName, String target)
	{
		m_target = target;
		
		m_categories = new HashMap<String, ArrayList<ThirdPartyServiceEntry>>();
		
		try
		{
			// Null bytes leave the registry with no categories, so every query returns its empty
			// result.
			byte[] bytes = BFSAssetFile.readContentsOfFile(fileName);
			
			if (bytes != null)
			{
				String content = new String(bytes);
				
				// The top level must be a JSON object; anything else throws, and the catch below
				// logs it, keeping whatever categories were stored before.
				JSONObject json = (JSONObject) new JSONTokener(content).nextValue();
				
				Iterator<String> keys = json.keys();
				
				while (keys.hasNext())
				{
					String key = keys.next();
					// Every top-level value must be an array; a non-array throws and stops loading
					// at that category, but categories already stored stay.
					JSONArray jsonArray = json.getJSONArray(key);
					ArrayList<ThirdPartyServiceEntry> entries = new ArrayList<ThirdPartyServiceEntry>();
					
					int length = jsonArray.length();
					
					for (int i = 0; i < length; ++i)
					{
						JSONObject jsonEntry = jsonArray.optJSONObject(i);
						ThirdPartyServiceEntry entry = new ThirdPartyServiceEntry();
						Iterator<String> entryKeys = jsonEntry.keys();
						
						while (entryKeys.hasNext())
						{
							String entryKey = entryKeys.next();
							
							// Keys are sorted three ways: "name" sets the name, the target key
							// sets the value, and any other key is read as an array of children.
							// For example, with target "t",
							// {"name":"gold","t":"x","items":[{"name":"a","t":"1"}]} gives gold/x
							// with one child a/1.
							if ("name".equals(entryKey))
							{
								entry.setName(jsonEntry.getString("name"));
							}
							else if (m_target.equals(entryKey))
							{
								entry.setValue(jsonEntry.optString(m_target));
							}
							else
							{
								// A key that is not an array of objects each holding "name" is
								// skipped quietly; children added before the failing element are
								// kept.
								try
								{
									JSONArray jsonChildArray = jsonEntry.getJSONArray(entryKey);
									int childLength = jsonChildArray.length();
									for (int j = 0; j < childLength; ++j)
									{
										JSONObject jsonChildObject = jsonChildArray.getJSONObject(j);
										ThirdPartyServiceEntry childObject = new ThirdPartyServiceEntry();
										childObject.setName(jsonChildObject.getString("name"));
										// optString gives "" when a child lacks the target key,
										// while a parent without it keeps a null value.
										childObject.setValue(jsonChildObject.optString(m_target));
										entry.addChild(childObject);
									}
								}
								catch (JSONException e)
								{
									
								}
							}
						}

						entries.add(entry);
					}

					m_categories.put(key, entries);
				}
			}
		}
		catch (Exception e)
		{
			BFSDebug.e("jengine", "BFSThirdPartyRegistry.BFSThirdPartyRegistry", e);
		}
	}

	/**
	 * Splits at the first dot: "ads.banner" gives ["ads","banner"], "a.b.c" gives ["a","b.c"], and
	 * a key without a dot gives null.
	 */
	private String[] getCategoryAndField(String key)
	{
		String[] categoryAndField = null;
		
		int separator = key.indexOf('.');
		
		if (separator != -1)
		{
			categoryAndField = new String[2];
			
			categoryAndField[0] = key.substring(0, separator);
			categoryAndField[1] = key.substring(separator + 1);
		}
		
		return categoryAndField;
	}
	
	public static BFSThirdPartyRegistry getInstance()
	{
		return m_instance;
	}
	
	/**
	 * Only the first call builds the registry; later file names and targets are ignored.
	 */
	public static void initialize(String fileName, String target)
	{
		if (m_instance == null)
		{
			m_instance = new BFSThirdPartyRegistry(fileName, target);
		}
	}
	
	/**
	 * Returns the value of the first entry in the category whose name equals the field part. The
	 * result is "" when there is no dot, the category is unknown or no entry matches, and null
	 * when the matching entry had no target key.
	 */
	public String query(String field)
	{
		String result = "";
		
		String[] categoryAndField = getCategoryAndField(field);
		
		if (categoryAndField == null)
		{
			result = "";
		}
		else
		{
			ArrayList<ThirdPartyServiceEntry> entries = m_categories.get(categoryAndField[0]);
			
			if (entries != null)
			{
				for (ThirdPartyServiceEntry entry : entries)
				{
					if (entry.getName().equals(categoryAndField[1]))
					{
						result = entry.getValue();
						
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Translate between field names when they have no relation to one another.
	 * 
	 * @param categoryAndInputField a category and field name that will be used as the input
	 * @param outputField a field name that will be used as the output
	 * @return the translated field value
	 */
	public String query(String categoryAndInputField, String outputField)
	{
		String result = "";
		
		String[] categoryAndField = getCategoryAndField(categoryAndInputField);
		
		if (categoryAndField == null)
		{
			result = "";
		}
		else
		{
			ArrayList<ThirdPartyServiceEntry> entries = m_categories.get(categoryAndField[0]);
			
			if (entries != null)
			{
				for (ThirdPartyServiceEntry entry: entries)
				{
					// The field part sets the direction. "value" finds the entry named outputField
					// and returns its value, "name" finds the entry whose value equals outputField
					// and returns its name, and any other field part returns "". For example, for
					// entry coins/c1, ("shop.value","coins") gives "c1" and ("shop.name","c1")
					// gives "coins".
					if ("value".equals(categoryAndField[1]))
					{
						if (entry.getName().equals(outputField))
						{
							result = entry.getValue();
							
							break;
						}
					}
					else if ("name".equals(categoryAndField[1]))
					{
						// An entry without the target key has a null value and matches nothing.
						if (outputField.equals(entry.getValue()))
						{
							result = entry.getName();
							
							break;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Translation between field names that share the concept of a parent.
	 * 
	 * @param categoryAndField a category and field name that will be used
	 * @param parentName the parent name used in reference to the input field
	 * @param referenceValue the value used in reference to the field
	 * @return the value associated with the reference value
	 */
	public String query(String categoryAndField, String parentName, String referenceValue)
	{
		String result = "";
		
		String[] categoryAndMember = getCategoryAndField(categoryAndField);
		
		if (categoryAndMember == null)
		{
			result = "";
		}
		else
		{
			ArrayList<ThirdPartyServiceEntry> entries = m_categories.get(categoryAndMember[0]);
			
			if (entries != null)
			{
				Iterator<ThirdPartyServiceEntry> iter = entries.iterator();
				
				// The label lets a match inside the children end both loops at once.
				outer:
				while (iter.hasNext())
				{
					ThirdPartyServiceEntry entry = iter.next();
					
					// A parent with this name but null children is passed over, and the search
					// goes on to the next entry of the same name.
					if (entry.getName().equals(parentName))
					{
						ArrayList<ThirdPartyServiceEntry> children = entry.getChildren();
						
						if (children != null)
						{
							Iterator<ThirdPartyServiceEntry> childrenIter = children.iterator();
							
							while (childrenIter.hasNext())
							{
								ThirdPartyServiceEntry childEntry = childrenIter.next();
								
								if ("value".equals(categoryAndMember[1]))
								{
									if (childEntry.getName().equals(referenceValue))
									{
										result = childEntry.getValue();
		
										break outer;
									}
								}
								else if ("name".equals(categoryAndMember[1]))
								{
									// Child values come from optString, so they are never null
									// here.
									if (childEntry.getValue().equals(referenceValue))
									{
										result = childEntry.getName();
										
										break outer;
									}
								}
							}
							
							// Only the first matching parent that has children is searched;
							// without a match in its children, the result stays "".
							break;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Get all values of children associated with a single parent.
	 * 
	 * @param categoryAndField an element to extract a field of the children of the specified parent
	 * @param parentName the parent name to extract children values
	 * @return the values associated with the children of the specified parent name
	 */
	public String[] queryAll(String categoryAndField, String parentName)
	{
		// Returns null rather than an empty array when nothing is collected. That happens when
		// there is no dot, the category or parent is missing, the parent has no children, or the
		// field part is neither "value" nor "name".
		String[] result = null;
		
		String[] categoryAndMember = getCategoryAndField(categoryAndField);
		
		if (categoryAndMember == null)
		{
			result = null;
		}
		else
		{
			ArrayList<String> resultList = new ArrayList<String>(); 
			ArrayList<ThirdPartyServiceEntry> entries = m_categories.get(categoryAndMember[0]);
			
			if (entries != null)
			{
				for (ThirdPartyServiceEntry entry : entries)
				{
					if (entry.getName().equals(parentName))
					{
						if (entry.getChildren() != null)
						{
							for (ThirdPartyServiceEntry childEntry : entry.getChildren())
							{
								if ("value".equals(categoryAndMember[1]))
								{
									resultList.add(childEntry.getValue());
								}
								else if ("name".equals(categoryAndMember[1]))
								{
									resultList.add(childEntry.getName());
								}
							}
						}
						
						// This stops at the first entry named parentName, even if it has no
						// children.
						break;
					}
				}
			}
			
			int length = resultList.size();
			
			if (length > 0)
			{
				result = new String[length];
				
				resultList.toArray(result);
			}
		}
		
		return result;
	}
}
