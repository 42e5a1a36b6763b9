/*
 * Holds a category's label, template name and icon name as public fields; toString returns the
 * label alone.
 */
package com.calravio.bolleplayer;

class Category 
{
   public String name;
   public String xmlName;
   public String iconName;
   
   //constructor
   public Category() {}
   
   public Category(String name, String xmlName, String iconName) 
   {
      super();
      this.name=name;
      this.xmlName=xmlName;
      this.iconName=iconName;
   }

   @Override
   public String toString() 
   {
      return name;
   }

}
