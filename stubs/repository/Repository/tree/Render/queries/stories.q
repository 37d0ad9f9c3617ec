<q>
  <folder>/Render/stories</folder>
  <type>EOM::Story</type>
  <attr xpath="/metadata/section">news</attr>
</q>
